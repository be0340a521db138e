// Stand-in, see FancyAlertDialog.
package com.shashank.sony.fancydialoglib;

public enum Icon {
    Visible
}
