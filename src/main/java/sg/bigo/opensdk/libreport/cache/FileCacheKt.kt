/*
 * Declares the log tag "FileCache" as a top-level constant private to this file.
 */
package sg.bigo.opensdk.libreport.cache

private val TAG : String = "FileCache"
