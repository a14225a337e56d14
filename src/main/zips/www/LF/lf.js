/* LF library 1.8.0 (bundled): the page helpers the Kid UI loads. */
window.LF = {version: "1.8.0"};
