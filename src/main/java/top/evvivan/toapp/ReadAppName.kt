/*
 * Returns the app name field's text exactly as typed, without trimming.
 */
package top.evvivan.toapp

fun CreateFragment.readAppName(): String = etAppName.text.toString()
