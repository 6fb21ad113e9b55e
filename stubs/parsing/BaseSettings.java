// Stand-in for the XML object library's reader settings (the copy named parsing.BaseSettings): what a
// codec is told while it reads a value; the reader in use keeps its own context.
package parsing;

public class BaseSettings
{
}
