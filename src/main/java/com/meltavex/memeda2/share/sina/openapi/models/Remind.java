/*
 * Declares an empty Remind model class with no fields or methods.
 */
package com.meltavex.memeda2.share.sina.openapi.models;

public class Remind {

}
