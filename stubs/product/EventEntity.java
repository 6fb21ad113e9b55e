// Stand-in for product.EventEntity, the HTTP library's User-Agent product: something that writes its
// product token into a User-Agent text.
package product;

public interface EventEntity
{
    void appendTo(StringBuilder sb);
}
