/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.pribelor.elrerix.avatar.ui.main.model;

public class PlaceholderModelD
{
}
