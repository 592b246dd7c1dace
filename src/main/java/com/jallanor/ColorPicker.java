package com.jallanor;

/**
 * Has no members.
 */
public class ColorPicker {
}
