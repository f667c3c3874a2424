package app.article;

/**
 * Block kinds, named after the HTML h1, h2 and p elements; TEXT, TABLE_MARKDOWN and IMAGE are the
 * blocks of a government procedure's text.
 */
public enum BlockType {
	H1,
	H2,
	P,
	TEXT,
	TABLE_MARKDOWN,
	IMAGE
}
