// Stand-in for ca.DepthHeaderValues, the DAV library's values of the Depth header (RFC 4918): 0, 1 or
// "infinity", which stands for any negative depth.
package ca;

import ab.HeaderBuilder;

public final class DepthHeaderValues
{
    public final static HeaderBuilder.Converter<Integer> CONVERTER = new HeaderBuilder.Converter<Integer>()
    {
        @Override
        public Integer parse(String text)
        {
            return "infinity".equalsIgnoreCase(text) ? -1 : Integer.parseInt(text);
        }


        @Override
        public String format(Integer value)
        {
            return value < 0 ? "infinity" : value.toString();
        }
    };


    private DepthHeaderValues()
    {
    }
}
