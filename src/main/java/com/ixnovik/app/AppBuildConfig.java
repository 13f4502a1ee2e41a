/*
 * An empty class that the ACRA annotation names as its build config class.
 */
package com.ixnovik.app;

public final class AppBuildConfig {
}
