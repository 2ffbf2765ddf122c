/*
 * Gives the AndroidX Custom Tabs intent builder a shorter local name.
 */
package app.bridge

typealias TabIntentBuilder = androidx.browser.customtabs.CustomTabsIntent.Builder
