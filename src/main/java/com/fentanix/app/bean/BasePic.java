/*
 * Mutable holder for a file string and a selection flag, both initialised non-null.
 */
package com.fentanix.app.bean;

public class BasePic {
    public String file = "";
    public Boolean isSelected = false;
}
