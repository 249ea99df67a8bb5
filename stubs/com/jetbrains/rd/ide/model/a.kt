// Stand-in: the host program's holder of the bootstrap method behind RecordSerializer's linked calls
// (linkBoolean, linkUnknownField). It is empty on purpose and resolves none of them.
package com.jetbrains.rd.ide.model

class a
