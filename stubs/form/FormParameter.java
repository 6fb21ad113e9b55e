// Stand-in for the HTTP library's form field: a name and a value.
package form;

public interface FormParameter
{
    CharSequence name();

    CharSequence getValue();
}
