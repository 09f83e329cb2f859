/*
 * Contract for a quick action: it receives its arguments, then runs when clicked.
 */
package com.elteren.app.util.quickactions;

public interface Action<Arguments> {


    void onClickAction();


    public void setData(Arguments... data);
}
