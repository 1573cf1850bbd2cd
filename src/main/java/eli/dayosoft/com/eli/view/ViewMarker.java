/*
 * Empty marker interface: it declares no methods, so implementing it only tags a type.
 */
package eli.dayosoft.com.eli.view;

public interface ViewMarker {
}
