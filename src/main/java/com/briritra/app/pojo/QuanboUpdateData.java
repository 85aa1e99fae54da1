/*
 * Declares an empty QuanboUpdateData type with no fields or methods.
 */
package com.briritra.app.pojo;

public class QuanboUpdateData {
}
