/*
 * Declares one no-argument callback, onShowedFragment, for implementing classes to supply.
 */
package com.torreto.playpauserec;

public interface IShowedFragment {

  void onShowedFragment();

}
