package org.nortador.core.render

/**
 * [Render] carrying a list of [RenderRecommendations.Option]s.
 */
public interface RenderRecommendations : Render {

    /**
     * The options the user can choose from.
     */
    public val recommendations: List<Option>

    /**
     * One of the two named kinds of [Option]; adds no members.
     */
    public interface Action : Option

    /**
     * The other named kind of [Option]; also adds no members.
     */
    public interface Intent : Option

    /**
     * Common interface of [Intent] and [Action].
     */
    public sealed interface Option {

        /**
         * Title of the option.
         */
        public val title: String

        /**
         * Callback belonging to the [Option].
         */
        public val callback: suspend () -> Unit
    }
}
