package com.bravimex.webapp.trolldefense;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
