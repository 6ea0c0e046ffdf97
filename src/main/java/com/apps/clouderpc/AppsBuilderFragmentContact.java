/*
 * Declares a fragment type that adds nothing to AppsBuilderFragment.
 */
package com.apps.clouderpc;

public class AppsBuilderFragmentContact extends AppsBuilderFragment {
}
