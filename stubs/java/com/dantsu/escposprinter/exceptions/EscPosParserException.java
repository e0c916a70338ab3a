// Stands in for the ESC/POS printer library com.dantsu.escposprinter, which no registry here serves.
package com.dantsu.escposprinter.exceptions;

/**
 * Unlike the library's, this stub has no message constructor.
 */
public class EscPosParserException extends Exception {
}
