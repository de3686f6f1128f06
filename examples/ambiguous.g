%
# An ambiguous grammar over named terminals: "n plus n plus n" has two trees.
E -> E plus E | n .
