package app.article;

/**
 * Block kinds, named after the HTML h1, h2 and p elements.
 */
public enum BlockType {
	H1,
	H2,
	P
}
