/*
 * Callback type told about a downward swipe, with its distance and velocity.
 */
package cordova.plugins.speechrecognition;

interface SwipeListener {
    void onSwipeDown(float distance, float velocity);
}
