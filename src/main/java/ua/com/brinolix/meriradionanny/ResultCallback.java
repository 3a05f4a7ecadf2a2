/*
 * Declares one callback carrying an integer result code and a string key.
 */
package ua.com.brinolix.meriradionanny;

interface ResultCallback {
    void onResult(int resultCode, String key);
}
