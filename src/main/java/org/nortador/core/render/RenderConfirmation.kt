package org.nortador.core.render

/**
 * [Render] asking the user to confirm or cancel; [Option.callback] runs on confirm.
 */
public interface RenderConfirmation : Render {
    public val option: Option

    public interface Option {
        public val confirmTitle: String
        public val cancelTitle: String
        public val callback: suspend () -> Unit
    }
}
