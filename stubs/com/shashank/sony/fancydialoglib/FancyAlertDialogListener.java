// Stand-in, see FancyAlertDialog.
package com.shashank.sony.fancydialoglib;

public interface FancyAlertDialogListener {
    void OnClick();
}
