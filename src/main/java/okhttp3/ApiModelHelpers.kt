/*
 * Top-level one-line functions that each forward straight to one JDK or view method, adding no
 * state, checks or caching of their own.
 */
package okhttp3

import java.util.StringJoiner
import java.util.concurrent.CompletableFuture
import sg.bigo.ads.common.view.BaseView

/**
 * 将对较新 API 的直接调用集中放在此处。
 */

fun BaseView.getLayoutDirection(): Int = getLayoutDirection()

/**
 * ClassValue.get computes the value for a class on first lookup and returns the stored result
 * afterwards.
 */
fun ClassValue<*>.getFromCache(type: Class<*>): Any? = get(type)

fun newStringJoiner(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): StringJoiner = StringJoiner(delimiter, prefix, suffix)

/**
 * Each call returns a new, incomplete future that callers must complete themselves.
 */
fun newCompletableFuture(): CompletableFuture<Any?> = CompletableFuture<Any?>()
