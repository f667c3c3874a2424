// Stand-in for the sound-link thermometer library's device side: a stage of the sound-decoding chain.
// The decoding stages that would take the samples are the maker's and are not here, so dispatch hands
// on to nothing.
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.processing;

public abstract class ProcessorChain<I, O> {

    public abstract int accept(I src);

    protected void dispatch(O output) {
    }

    public void shutdown() {
    }
}
