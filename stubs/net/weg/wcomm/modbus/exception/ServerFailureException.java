/*
 * Stand-in for the outside Modbus communication library: thrown by a server connection that fails
 * to process a request (answered with exception 04).
 */
package net.weg.wcomm.modbus.exception;

public class ServerFailureException extends Exception {
}
