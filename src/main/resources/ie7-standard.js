/*
 * Stand-in, not the real script: Renderer.html() links the compliance script for Internet
 * Explorer older than version 7 inside a conditional comment that only those browsers read. That
 * script is outside code that no registry serves, and no browser here asks for it; this empty file
 * only keeps its URL from failing.
 */
