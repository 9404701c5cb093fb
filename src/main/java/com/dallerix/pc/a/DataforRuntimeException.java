/*
 * An unchecked exception type that declares no fields or constructors of its own.
 */
package com.dallerix.pc.a;

public final class DataforRuntimeException extends RuntimeException {
}
