// Stand-in for the maker's logging library, which can't be had: the type is only named here.
package solteria.logging.spi

interface LogMessageBuilder
