/*
 * A FragmentDetailList subclass that adds nothing; all behaviour comes from its parent.
 */
package com.beldedex.radio.fragment;

public class FragmentTheme extends FragmentDetailList {
}
