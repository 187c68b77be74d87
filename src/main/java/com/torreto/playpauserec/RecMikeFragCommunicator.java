/*
 * Declares an interface with no members, so implementing it requires nothing.
 */
package com.torreto.playpauserec;

public interface RecMikeFragCommunicator {
}
