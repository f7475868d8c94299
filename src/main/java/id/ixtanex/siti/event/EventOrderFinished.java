/*
 * Contains no fields or methods, so only its type carries meaning.
 */
package id.ixtanex.siti.event;

public class EventOrderFinished {

}
