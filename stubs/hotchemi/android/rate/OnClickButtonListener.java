/* Stand-in for the rating dialog library's OnClickButtonListener (not served). */
package hotchemi.android.rate;

public interface OnClickButtonListener {
    void onClickButton(int which);
}
