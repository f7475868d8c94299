/*
 * Declares an empty class with no fields, methods or base type.
 */
package id.ixtanex.siti.adapter;

public class AdapterRvHistoryOnProgress  {
}
