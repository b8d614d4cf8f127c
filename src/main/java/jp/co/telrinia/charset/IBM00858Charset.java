/*
 * Defines a Charset named IBM00858, with two further aliases, whose decoder and encoder are the
 * table-driven classes in this package. contains is true only for a charset with the same name.
 */
package jp.co.telrinia.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class IBM00858Charset extends Charset {

    public IBM00858Charset() {
        super("IBM00858", new String[] { "IBM00858", "CCSID00858", "CP00858" });
    }

    @Override
    public boolean contains(Charset cs) {
        return name().equals(cs.name());
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new IBM00858CharsetDecoder(this);
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new IBM00858CharsetEncoder(this);
    }

}
