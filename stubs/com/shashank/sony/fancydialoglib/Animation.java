// Stand-in, see FancyAlertDialog.
package com.shashank.sony.fancydialoglib;

public enum Animation {
    SLIDE
}
