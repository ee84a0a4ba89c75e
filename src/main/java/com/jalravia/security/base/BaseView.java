/*
 * Empty marker interface for views, typed by a presenter that must implement BasePresenter.
 */
package com.jalravia.security.base;

public interface BaseView<T extends BasePresenter> {

}
