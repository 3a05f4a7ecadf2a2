/*
 * Declares one callback that hands a selected key string to its implementer.
 */
package ua.com.brinolix.meriradionanny;

interface KeySelectionListener {
    void onKeySelected(String key);
}
