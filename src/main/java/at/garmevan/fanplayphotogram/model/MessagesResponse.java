/*
 * Binds ListResponse to Message items and adds no members of its own.
 */
package at.garmevan.fanplayphotogram.model;

public class MessagesResponse extends ListResponse<Message> {

}
