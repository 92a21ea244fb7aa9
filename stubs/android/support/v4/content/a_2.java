/*
 * Stand-in for the support library's ContextCompat under its shrunken name
 * (android.support.v4.content.a_2), written for this project. The same members as ContextCompat,
 * handing on to the framework Context.
 */
package android.support.v4.content;

public class a_2 extends ContextCompat {
}
