// Stand-in for the HTTP library's form: its fields, in order.
package form;

public interface FormParameters extends Iterable<FormParameter>
{
}
