/*
 * Suspending wrapper that returns the given counter's page count.
 */
package jp.co.mivavio.piyolog.pdf.pdf2

import app.pdf.PageCounter

suspend fun PageCountLoader(counter: PageCounter) = counter.countPages()
