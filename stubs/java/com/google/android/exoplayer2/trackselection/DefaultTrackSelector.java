// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which is not served: only the members the app uses.
package com.google.android.exoplayer2.trackselection;

import java.util.BitSet;

public class DefaultTrackSelector extends MappingTrackSelector {
    private Parameters parameters = new Parameters(new BitSet());

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters.rendererDisabledFlags);
    }

    /**
     * In this stub this only stores the parameters, whereas ExoPlayer's selector also makes the
     * player select its tracks again with them.
     */
    public void setParameters(ParametersBuilder parametersBuilder) {
        parameters = parametersBuilder.build();
    }

    public static final class Parameters {
        private final BitSet rendererDisabledFlags;

        private Parameters(BitSet rendererDisabledFlags) {
            this.rendererDisabledFlags = rendererDisabledFlags;
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return rendererDisabledFlags.get(rendererIndex);
        }
    }

    public static final class ParametersBuilder {
        private final BitSet rendererDisabledFlags;

        private ParametersBuilder(BitSet rendererDisabledFlags) {
            this.rendererDisabledFlags = (BitSet) rendererDisabledFlags.clone();
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            rendererDisabledFlags.set(rendererIndex, disabled);
            return this;
        }

        public Parameters build() {
            return new Parameters((BitSet) rendererDisabledFlags.clone());
        }
    }
}
