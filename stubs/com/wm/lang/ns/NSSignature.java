// Stand-in for Integration Server's NSSignature: a service's input and output.
package com.wm.lang.ns;

public class NSSignature {
    private final NSRecord input;
    private final NSRecord output;

    public NSSignature(NSRecord input, NSRecord output) {
        this.input = input;
        this.output = output;
    }

    public NSRecord getInput() {
        return input;
    }

    public NSRecord getOutput() {
        return output;
    }
}
