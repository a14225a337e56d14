/* Engine ENG1 2.0 (stand-in server): plays the packages built on it. */
window.ENG1 = {version: "2.0"};
