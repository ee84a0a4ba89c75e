/*
 * Empty marker interface that serves only as the upper bound for BaseView's type parameter.
 */
package com.jalravia.security.base;

public interface BasePresenter {

}
