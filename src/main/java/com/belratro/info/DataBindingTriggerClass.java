/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.belratro.info;

public class DataBindingTriggerClass {}
