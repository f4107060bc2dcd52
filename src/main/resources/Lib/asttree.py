# -*- coding: utf-8 -*-
"""
Разбор выражений условий и результатов акций (синтаксис Python 2.7, выполняется в Jython).

AstParser().main(condition) возвращает список упорядоченных словарей, по одному на каждую
цепочку имён выражения в порядке первого появления: ключи - номера звеньев 0, 1, 2...,
значения - имена звеньев. Например:
    check['sumb']         -> {0: 'check', 1: 'sumb'}
    object['tmc']['code'] -> {0: 'object', 1: 'tmc', 2: 'code'}
    cf.hasInventOptions(...) -> {0: 'cf', 1: 'hasInventOptions'}
Цепочка продолжается атрибутами и строковыми индексами. После первого строкового индекса
атрибут - это уже метод значения (check['counters'].get, card['card']['number'].startswith),
и цепочка на нём заканчивается. Синтаксическая ошибка выбрасывается как SyntaxError.
"""
import ast
from collections import OrderedDict


class AstParser(object):

    def main(self, condition):
        tree = ast.parse(condition)
        collector = _ChainCollector()
        collector.visit(tree)
        result = []
        for names in collector.chains:
            chain = OrderedDict()
            for index, name in enumerate(names):
                chain[index] = name
            result.append(chain)
        return result


class _ChainCollector(ast.NodeVisitor):

    def __init__(self):
        self.chains = []

    def visit_Name(self, node):
        self._visit_chain(node)

    def visit_Attribute(self, node):
        self._visit_chain(node)

    def visit_Subscript(self, node):
        self._visit_chain(node)

    def _visit_chain(self, node):
        names, subscripted, rest = self._chain(node)
        if names and names not in self.chains:
            self.chains.append(names)
        for other in rest:
            self.visit(other)

    def _chain(self, node):
        """Возвращает (имена цепочки, был ли строковый индекс, узлы вне цепочки)."""
        if isinstance(node, ast.Name):
            # переменные генераторов и аргументы lambda - не имена из выражения
            if isinstance(node.ctx, ast.Load):
                return [node.id], False, []
            return [], False, []
        if isinstance(node, ast.Attribute):
            names, subscripted, rest = self._chain(node.value)
            if names and not subscripted:
                return names + [node.attr], False, rest
            return names, subscripted, rest
        if isinstance(node, ast.Subscript):
            names, subscripted, rest = self._chain(node.value)
            key = self._key(node.slice)
            if names and key is not None:
                return names + [key], True, rest
            return names, subscripted, rest + [node.slice]
        return [], False, [node]

    def _key(self, node):
        if isinstance(node, ast.Index) and isinstance(node.value, ast.Str):
            return node.value.s
        return None


def main(condition):
    return AstParser().main(condition)
