/*
 * An empty public class with no fields, constructors of its own or methods.
 */
package com.pridato.android.bailin.client.model;

public class DataManager {
}
