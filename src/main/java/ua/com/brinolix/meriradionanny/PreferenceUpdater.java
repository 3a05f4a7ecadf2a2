/*
 * Lets FeatureSettings hide, show or tick a preference by key.
 */
package ua.com.brinolix.meriradionanny;

interface PreferenceUpdater {
    void setPreferenceVisible(String key, boolean visible);
    void setPreferenceChecked(String key, boolean checked);
}
