/*
 * Declares an empty class that has no fields or methods.
 */
package com.pridato.android.bangongweixiu.client.model;

public class DataManager {
}
