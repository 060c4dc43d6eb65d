/*
 * Callback that receives the label string of a tapped key, or null.
 */
package icg.es.redsystef.utils;

public interface OnSoftKeyClickedListener {
    void onSoftKeyClicked(String keyId);
}
