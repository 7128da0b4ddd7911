// Stand-in for FastLogin, written from the plug-in's calls; not the real plug-in.
package com.github.games647.fastlogin.core;

public enum PremiumStatus { PREMIUM, CRACKED, UNKNOWN }
