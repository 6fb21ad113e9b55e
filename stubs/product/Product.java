// Stand-in for product.Product, the HTTP library's User-Agent product token with a comment:
// "name/version (comment)".
package product;

public final class Product implements EventEntity
{
    private final String name;
    private final String version;
    private final String comment;


    public Product(String name, String version, String comment)
    {
        this.name = name;
        this.version = version;
        this.comment = comment;
    }


    @Override
    public void appendTo(StringBuilder sb)
    {
        sb.append(name).append('/').append(version).append(" (").append(comment).append(')');
    }
}
