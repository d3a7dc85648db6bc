/*
 * Request type that carries no fields and no behavior of its own.
 */
package at.garmevan.fanplayphotogram.model;

public class AdInfoRequest {

}
