package at.garmevan.fanplayphotogram.model;

/**
 * Has no fields: callers judge these calls by the HTTP status alone, so whatever the body holds is
 * not read.
 */
public class SimpleResponse {

}
